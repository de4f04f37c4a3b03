/*
 * Runs a bottom sheet of four dumbbell views: one bound to store slot 0 (the recent call) and
 * three bound to slots 1 to 3. onFinishInflate looks up the child views, registers this object as
 * each dumbbell's callback, and installs a click handler that slides the sheet between
 * translationY 0 and 180 dp. Dumbbell callbacks read and write favorites through
 * RemoteCallActivity.getConfigStore(). Toggling an active dumbbell schedules a call on the hosting
 * activity, and toggling an empty favorite saves the recent call into it. Clicks that a scheduled
 * selection turns off stay off until enableClicks runs, and any change of setOpen to closed also
 * runs it.
 */
package com.jalveria.mop;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Rect;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.jalveria.democall.R;

/**
 * Bottom sheet holding the recent-call dumbbell and three favorite dumbbells; it slides on
 * translationY and reports each state change to its OverlayStateListener through onOverlayStateChanged
 * codes. The listener must be set before any click or dumbbell callback, or these calls throw
 * NullPointerException.
 */
public class FavoriteOverlay extends RelativeLayout implements DumbbellListener {
	/**
	 * Set once by init; used to build dialogs, to read MopPreferences and to cast to the hosting
	 * activity.
	 */
	private Context context;
	/**
	 * Stays 0 until onFinishInflate, so any pixel offset computed before then comes out as 0.
	 */
	private float density;
	/**
	 * True when the sheet rests at translationY 0; setOpen keeps it in step with the slide
	 * animations.
	 */
	boolean open;
	OverlayStateListener favoriteListener = null;
	/**
	 * Wait before the delete button is moved next to the deselected dumbbell.
	 */
	private final int delayMillis = 1000;
	private final Handler handler = new Handler();
	ImageView deleteButton = null;
	/**
	 * Written only by onDumbbellDeselected before the runnable is posted, because the runnable
	 * reads it.
	 */
	UIKoneDumbbell selectedDumbbell = null;
	private UIKoneDumbbell recentCallDumbbell = null;
	private UIKoneDumbbell favorite1Dumbbell = null;
	private UIKoneDumbbell favorite2Dumbbell = null;
	private UIKoneDumbbell favorite3Dumbbell = null;

	/**
	 * Moves the delete button beside selectedDumbbell and fades it in after the delay posted in
	 * onDumbbellDeselected.
	 */
	private final Runnable positionDeleteRunnable = new Runnable() {
		public void run() {
			int marginInPixels = Math.round(8 * density);

			Rect dumbbellRect = new Rect();
			// Takes the dumbbell's visible bounds in window coordinates; with density 3 and a left
			// edge at 300, the button goes to x 324.
			findViewById(selectedDumbbell.getId()).getGlobalVisibleRect(dumbbellRect);
			deleteButton.setX(dumbbellRect.left + marginInPixels);
			deleteButton.animate().setDuration(500);
			deleteButton.animate().alpha(1);
		}
	};

	public FavoriteOverlay(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	public FavoriteOverlay(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public FavoriteOverlay(Context context) {
		super(context);
		init(context);
	}

	/**
	 * A null favorite clears the view. Otherwise both floor indices must resolve in the store
	 * before the view is marked active and labelled with their marks.
	 */
	private void bindFavorite(Favorite favorite, int favoriteViewId) {
		UIKoneDumbbell favoriteView = (UIKoneDumbbell) findViewById(favoriteViewId);

		if (favorite == null) {
			favoriteView.setActive(false);
			favoriteView.setLabels("", "");
		} else {
			Floor top = RemoteCallActivity.getConfigStore().getFloorWithIndex(favorite.getTopFavorite());
			Floor bottom = RemoteCallActivity.getConfigStore().getFloorWithIndex(favorite.getBottomFavorite());

			// If either floor is missing, the view keeps whatever state and labels it had before.
			if (top != null && bottom != null) {
				favoriteView.setActive(true);
				favoriteView.setLabels(top.mMark, bottom.mMark);
			}
		}
	}

	@Override
	public void onTouchStateChanged(int state) {
		// Passes the dumbbell's touch code to the listener unchanged.
		favoriteListener.onOverlayStateChanged(state);
	}

	void init(Context context) {
		this.context = context;
		open = true;
	}

	@Override
	public void onDumbbellSelected(final UIKoneDumbbell dumbbell) {
		// Asks for confirmation before deleting. The store entry and the dumbbell change only on
		// the positive button.
		new AlertDialog.Builder(context).setTitle(getResources().getText(R.string.delete_favorite_header))
				.setMessage(getResources().getText(R.string.delete_sure))
				.setPositiveButton(getResources().getText(R.string.delete_yes), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {

						// Only favorite1 to favorite3 map to store slots; any other id deletes
						// nothing but still clears the view below.
						switch (dumbbell.getId()) {
						case R.id.favorite1:
							RemoteCallActivity.getConfigStore().deleteFavorite(1);
							break;

						case R.id.favorite2:
							RemoteCallActivity.getConfigStore().deleteFavorite(2);
							break;

						case R.id.favorite3:
							RemoteCallActivity.getConfigStore().deleteFavorite(3);
							break;
						}
						// Resets labels, active flag and inversion so the empty slot draws
						// plainly, then redraws it.
						dumbbell.setLabels(" ", " ");
						dumbbell.setActive(false);
						dumbbell.setInvertedVideo(false);
						dumbbell.setInvertedMode(-1);
						dumbbell.invalidate();

						deleteButton.setVisibility(View.INVISIBLE);
						// Both buttons report 32 and then 64; the negative button also reports
						// 2048.
						favoriteListener.onOverlayStateChanged(32);
						favoriteListener.onOverlayStateChanged(64);
					}
				}).setNegativeButton(getResources().getText(R.string.delete_no), new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						favoriteListener.onOverlayStateChanged(32);
						favoriteListener.onOverlayStateChanged(64);
						favoriteListener.onOverlayStateChanged(2048);
					}
				}).show();
	}

	/**
	 * Highlights the selected favorite and lets the current activity show it.
	 */
	@Override
	public void onDumbbellSelectedWithState(final UIKoneDumbbell dumbbell, boolean multiCalls) {
		// Inactive dumbbells are ignored entirely; nothing is reported and no inversion is
		// applied.
		if (((UIKoneDumbbell) findViewById(dumbbell.getId())).getActive()) {
			favoriteListener.onOverlayStateChanged(128);

			// Invert dumb label colors
			if(multiCalls){
                // Mode 2 marks a selection made with multiCalls, mode 1 one without.
                dumbbell.setInvertedMode(2);
            }else{
                dumbbell.setInvertedMode(1);
            }
			dumbbell.setInvertedVideo(true);

			// Stays 0 for the recent-call dumbbell, since the switch has no case for it.
			int favNumber = 0;
			// The context must be an Activity, and the list UI type requires a FloorListActivity and any
			// other value a SliderActivity. Otherwise the casts throw ClassCastException.
			MopPreferences mopPrefs = new MopPreferences(( (Activity) context ).getApplication());
			int uiType = mopPrefs.getUiType();

            switch (dumbbell.getId()) {
                case R.id.favorite1:
                    favNumber = 1;
                    break;
                case R.id.favorite2:
                    favNumber = 2;
                    break;
                case R.id.favorite3:
                    favNumber = 3;
                    break;
            }

            if (( (UIKoneDumbbell) findViewById(dumbbell.getId()) ).getActive()){
                if(uiType == mopPrefs.UI_LIST) {
                    (( FloorListActivity ) context).showFavoritePanel(multiCalls, favNumber);
                } else{
                    (( SliderActivity ) context).showFavoriteSelection(multiCalls, favNumber);
                }
			}
		}
	}

	public void setDumbbellsCircleStyle(boolean useCircle) {
		recentCallDumbbell.setCircleStyle(useCircle);
		favorite1Dumbbell.setCircleStyle(useCircle);
		favorite2Dumbbell.setCircleStyle(useCircle);
		favorite3Dumbbell.setCircleStyle(useCircle);
	}

	public boolean isOpen() {
		return open;
	}

	public void close() {
		if (open) {
			// With density 2 the sheet moves down 360 px in 100 ms, with no easing set.
			int px = Math.round(180 * density);
			animate().translationY(px).setDuration(100).start();
			setOpen(false);
		}
	}

	@Override
	public void onDumbbellDeselected(UIKoneDumbbell dumbbell) {
		// Only active favorites offer deletion; the recent-call dumbbell never shows the delete
		// button.
		if (((UIKoneDumbbell) findViewById(dumbbell.getId())).getActive()) {
			if (dumbbell.getId() != R.id.recentCall) {
				favoriteListener.onOverlayStateChanged(1024);
				selectedDumbbell = dumbbell;
				// The button becomes visible but transparent at once; it is placed and faded in
				// one second later.
				handler.postDelayed(positionDeleteRunnable, delayMillis);
				deleteButton.setAlpha(0f);
				deleteButton.setVisibility(View.VISIBLE);
			}
		}
	}

	@Override
	public void onDumbbellDeselectedWithState(UIKoneDumbbell dumbbell, boolean multiCalls) {
		// Inversion is cleared even for inactive dumbbells, while the listener hears 32 and 4 only
		// for active ones.
		dumbbell.setInvertedVideo(false);
		dumbbell.setInvertedMode(-1);
		if (((UIKoneDumbbell) findViewById(dumbbell.getId())).getActive()) {
			favoriteListener.onOverlayStateChanged(32);
			favoriteListener.onOverlayStateChanged(4);
		}
	}

	/**
	 * Re-display the recent call and all favorites in case anything has changed.
	 */
	public void refreshFavorites() {
		// Slot 0 feeds the recent-call dumbbell and slots 1 to 3 feed the favorites.
		bindFavorite(RemoteCallActivity.getConfigStore().getFavoritePair(0), R.id.recentCall);
		bindFavorite(RemoteCallActivity.getConfigStore().getFavoritePair(1), R.id.favorite1);
		bindFavorite(RemoteCallActivity.getConfigStore().getFavoritePair(2), R.id.favorite2);
		bindFavorite(RemoteCallActivity.getConfigStore().getFavoritePair(3), R.id.favorite3);
	}

	@Override
	public void onDumbbellToggled(UIKoneDumbbell dumbbell, boolean multiCalls) {
		int favNumber = 0;
		MopPreferences mopPrefs = new MopPreferences(((Activity) context).getApplication());
		int uiType = mopPrefs.getUiType();

		// Unlike onDumbbellSelectedWithState, this mapping gives the recent call slot 0
		// explicitly.
		switch (dumbbell.getId()) {
		case R.id.recentCall:
			favNumber = 0;
			break;
		case R.id.favorite1:
			favNumber = 1;
			break;
		case R.id.favorite2:
			favNumber = 2;
			break;
		case R.id.favorite3:
			favNumber = 3;
			break;
		}

		if (((UIKoneDumbbell) findViewById(dumbbell.getId())).getActive()) {
			// Blocks further taps on the sheet and on all dumbbells while the selection is
			// pending; enableClicks lifts the block.
			this.setClickable(false);
			this.recentCallDumbbell.setClickable(false);
			this.favorite1Dumbbell.setClickable(false);
			this.favorite2Dumbbell.setClickable(false);
			this.favorite3Dumbbell.setClickable(false);

			favoriteListener.onOverlayStateChanged(128);
			if (uiType == mopPrefs.UI_LIST) {
				(( FloorListActivity ) context).scheduleFavoriteSelection(multiCalls, favNumber);
			} else {
				(( SliderActivity ) context).scheduleFavoriteSelection(multiCalls, favNumber);
			}
			// The call type is tracked only when the user has allowed data collection.
			if (mopPrefs.isCollectUserData()) {
                RemoteCallTracker.trackCallType("favorite");
			}
		} else {
			// Tapping an empty dumbbell tries to save the recent call there; for the recent-call
			// dumbbell itself, no branch in setFavorite stores anything.
			setFavorite(dumbbell);
		}
	}

	public void enableClicks() {
		this.recentCallDumbbell.setClickable(true);
		this.favorite1Dumbbell.setClickable(true);
		this.favorite2Dumbbell.setClickable(true);
		this.favorite3Dumbbell.setClickable(true);
		this.setClickable(true);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();

		// The dumbbell fields are null until this runs, so setDumbbellsCircleStyle, enableClicks
		// and onDumbbellToggled must not be called earlier.
		this.setClickable(true);
		this.setClipToPadding(false);

		// The child views exist only after inflation, so these lookups cannot move to init.
		deleteButton = (ImageView) findViewById(R.id.deleteFavorite);
		density = context.getResources().getDisplayMetrics().density;

		recentCallDumbbell = (UIKoneDumbbell) findViewById(R.id.recentCall);
		favorite1Dumbbell = (UIKoneDumbbell) findViewById(R.id.favorite1);
		favorite2Dumbbell = (UIKoneDumbbell) findViewById(R.id.favorite2);
		favorite3Dumbbell = (UIKoneDumbbell) findViewById(R.id.favorite3);

		// Each dumbbell reports selection, toggle and touch events back to this overlay.
		recentCallDumbbell.setDumbellInterface(this);
		favorite1Dumbbell.setDumbellInterface(this);
		favorite2Dumbbell.setDumbellInterface(this);
		favorite3Dumbbell.setDumbellInterface(this);

		// Tapping the sheet plays the click sound and then flips it between open and closed.
		setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				MopHelper.playSoundIfEnabled(R.raw.click, getContext());

				// Closing slides down 180 dp with deceleration; opening returns to 0 with an
				// overshoot.
				if (open) {
					final int offset = Math.round(180 * density);
					ObjectAnimator slideAnimator = ObjectAnimator.ofFloat(FavoriteOverlay.this, "translationY", offset);
					slideAnimator.setDuration(300);
					slideAnimator.setInterpolator(new DecelerateInterpolator());
					slideAnimator.start();
					setOpen(false);
					favoriteListener.onOverlayStateChanged(0);

					enableClicks();
				} else {
					ObjectAnimator slideAnimator = ObjectAnimator.ofFloat(FavoriteOverlay.this, "translationY", 0);
					slideAnimator.setDuration(300);
					slideAnimator.setInterpolator(new OvershootInterpolator());
					slideAnimator.start();
					setOpen(true);
					favoriteListener.onOverlayStateChanged(2);
				}
			}
		});
	}

	/**
	 * Sets current (Recent Call) floor panel as favorite.
	 */
	void setFavorite(UIKoneDumbbell dumbbell) {
		// Slot 0 holds the recent call; without it nothing is stored and the flag is not checked.
		Favorite recentCall = RemoteCallActivity.getConfigStore().getFavoritePair(0);
		if (recentCall != null) {
			// A recent call that is already a favorite is not stored again, but the flag check
			// below still runs.
			if (!RemoteCallActivity.getConfigStore().isInFavorites()) {
				Floor top = RemoteCallActivity.getConfigStore().getFloorWithIndex(recentCall.getTopFavorite());
				Floor bottom = RemoteCallActivity.getConfigStore().getFloorWithIndex(recentCall.getBottomFavorite());
				// A recent call to a floor no longer in the store is not stored.
				if (top == null || bottom == null)
					return;

				if (dumbbell.getId() == R.id.favorite1) {
					favorite1Dumbbell.setActive(true);
					favorite1Dumbbell.setLabels(top.mMark, bottom.mMark);
					// The same Favorite object gets its slot index changed and is stored again
					// under that slot.
					recentCall.setFavoriteIndex(1);
					RemoteCallActivity.getConfigStore().storeFavorite(recentCall);
				} else if (dumbbell.getId() == R.id.favorite2) {
					favorite2Dumbbell.setActive(true);
					favorite2Dumbbell.setLabels(top.mMark, bottom.mMark);
					recentCall.setFavoriteIndex(2);
					RemoteCallActivity.getConfigStore().storeFavorite(recentCall);
				} else if (dumbbell.getId() == R.id.favorite3) {
					favorite3Dumbbell.setActive(true);
					favorite3Dumbbell.setLabels(top.mMark, bottom.mMark);
					recentCall.setFavoriteIndex(3);
					RemoteCallActivity.getConfigStore().storeFavorite(recentCall);
				}
			}
			// Code 4096 is reported whenever consumeOtherFavoritesFlag returns true.
			if (RemoteCallActivity.getConfigStore().consumeOtherFavoritesFlag()) {
				favoriteListener.onOverlayStateChanged(4096);
			}
		}
	}

	void setOpen(boolean open) {
		// The listener is told, and clicks re-enabled, only on a real change; the field is
		// assigned in every case.
		if (open != this.open) {
			if (open) {
				favoriteListener.onOverlayStateChanged(2);
			} else {
				favoriteListener.onOverlayStateChanged(0);
				enableClicks();
			}
		}

		this.open = open;
	}

	/**
	 * Must be called before any dumbbell event or sheet click reaches this view.
	 */
	public void setFavoriteListener(OverlayStateListener favoriteListener) {
		this.favoriteListener = favoriteListener;
	}
}
