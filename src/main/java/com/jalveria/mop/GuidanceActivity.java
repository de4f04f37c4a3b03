/*
 * Runs the screen shown after a destination call. It reads the chosen floors from the intent and
 * blinks the route graphic while a background poller watches the application's poll state, then
 * sends the call. The reply is shown as a lift name, doors and escalator or transfer hints.
 * Replies arrive through onSuccess and onError; a status poller keeps at most one elevator status
 * request outstanding, and each reply moves the floor labels and the walking figure and may
 * schedule the delayed arrival check that opens the doors. Every exit path here (back key,
 * timeout, error, destroy) calls cancelGuidance, which sets finishing, clears posted runnables and
 * stops all three worker threads.
 */
package com.jalveria.mop;

import android.animation.Animator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalveria.democall.R;

import org.json.JSONObject;

public class GuidanceActivity extends Activity implements ResponseListener{
	/**
	 * Filled from call_id in the destination call reply and sent with every status request; stays
	 * 0 until that reply arrives.
	 */
	int callId = 0;
	int fromFloor;
	private int toFloor;
	/**
	 * 9999 means no elevator position has been reported yet, so the first status reply only writes
	 * the label and does not animate.
	 */
	int currentFloor = 9999;
	/**
	 * Set by cancelGuidance; onSuccess and arrivalRunnable check it so a reply landing after a
	 * cancel plays no sound and opens no doors.
	 */
	boolean finishing = false;

	UIKoneDumbbell dumbbell;
	private ImageView escalatorLeftImage;
	private ImageView escalatorRightImage;
	private ImageView transferDownImage;
    private ImageView transferUpImage;
	private UIKoneLabel journeyLabel;
	private ImageView iconImage;
	private View doorLeft;
	private View doorRight;
	private TextView floor1Text;
	private TextView floor2Text;
	ImageView continueJourneyImage;
	private LinearLayout floorMarkerLayout;
	private RelativeLayout guidanceFrame;
	TextView outputText;
	private StoppableThread statusPoller = null;
	private StoppableThread timeoutThread = null;

	private final int directionUp = 0;
	private final int directionDown = 1;
	
	private int direction=directionUp;

	private StoppableThread pollThread = null;

	/**
	 * Together with arrivalScheduled, this keeps arrivalRunnable posted at most once at a time and
	 * never again after arrival.
	 */
	boolean arrived = false;
	boolean arrivalScheduled = false;
	private String fromMark;
	private String toMark;
	
	final Handler uiHandler = new Handler();
	private final Handler delayHandler = new Handler();

	private float density;

	ImageView littleGuyImage = null;
	boolean transferring = false;
	private View doorSeparatorView = null;
	/**
	 * ticks counts one-second sleeps. Before the increment, ticks 0 to 9 are the first ten
	 * seconds, when a poll state of 0 sends the call. From the eleventh second (ticks reaching 11)
	 * either the timeout fires for poll state 1 or the call is sent.
	 */
	private void startPollThread() {
		pollThread = new StoppableThread() {
			@Override
			public void run() {
				try {
					int ticks = 0;
					uiHandler.postDelayed(blinkRunnable, 200);
					for (;;) {
						synchronized (this) {
							if (isStopRequested()) {
								break;
							}
						}
						Thread.sleep(1000);
						// requestStop makes the next pass break out, but the call itself must run
						// on the UI thread because it touches ApiClient with this activity as
						// listener.
						if ((ticks < 10) &&(MOPApplication.getPollState() == 0)) {
							requestStop();
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									cancelCall();
								}
							});
						}
						ticks++;
						if (ticks > 10) {
							int pollstate = MOPApplication.getPollState();
							if (pollstate == 1) {
								// onTimeout calls stopPollThread, which requests a stop on this
								// thread, so the continue leads straight to the stop check and the
								// loop ends.
								onTimeout();
								uiHandler.removeCallbacks(blinkRunnable);
								continue;
							}
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									cancelCall();
								}
							});
						}
					}
				} catch (InterruptedException e) {
					// Allowed
				}
			}
		};
		pollThread.setPriority(Thread.MAX_PRIORITY);
		pollThread.start();
	}

	/**
	 * The interrupt wakes the thread from sleep; the InterruptedException is caught and run
	 * returns. Clearing the field lets a second call do nothing.
	 */
	private synchronized void stopPollThread() {
		if (pollThread != null) {
			pollThread.requestStop();
			pollThread.interrupt();
			pollThread = null;
		}
	}

	/**
	 * Picks the floor selection screen by the number of allowed floors: more than two uses the
	 * list or slider per preference, exactly two uses the two-floor screen. Fewer flags the config
	 * for update and shows error 2010.
	 */
	private void openNextScreen() {
		Intent intent;
		MopPreferences preferences = new MopPreferences(getApplication());
		// Determine which floorlistview we should go to.
		if (RemoteCallActivity.getConfigStore().getAllowedFloorDefinitions().size() > 2) {
			if (preferences.getUiType() == preferences.UI_LIST) {
				intent = new Intent(GuidanceActivity.this, FloorListActivity.class);
			} else {
				intent = new Intent(GuidanceActivity.this, SliderActivity.class);
			}
		} else if (RemoteCallActivity.getConfigStore().getAllowedFloorDefinitions().size() == 2) {
			intent = new Intent(GuidanceActivity.this, TwoFloorsActivity.class);
		} else {
			RemoteCallActivity.getConfigStore().setConfigUpdateNeeded(true);
			intent =  new Intent(GuidanceActivity.this, ErrorActivity.class);
			intent.putExtra("ERROR_NOTE_ID", 2010);
		}
		startActivity(intent);
		finish();
	}

	/**
	 * Sets finishing first so callbacks already queued on the UI thread see it before any thread
	 * is stopped.
	 */
	private void cancelGuidance()
	{
		finishing = true;
		uiHandler.removeCallbacks(blinkRunnable);
		delayHandler.removeCallbacks(arrivalRunnable);
		stopTimeoutThread();
		stopPollThread();
		stopStatusPolling();
	}
	
	private synchronized void stopTimeoutThread() {
		if (null!=timeoutThread) {
			timeoutThread.requestStop();
			timeoutThread.interrupt();
			timeoutThread = null;
		}
	}
	
	/**
	 * Visibility stays VISIBLE during the 500 ms fade and becomes INVISIBLE only when it ends,
	 * which is what onSuccess tests before calling showLittleGuy.
	 */
	private void hideLittleGuy() {
		littleGuyImage.setVisibility(View.VISIBLE);
		littleGuyImage.animate().setDuration(500).alpha(0);
		littleGuyImage.animate().setListener(new Animator.AnimatorListener() {
			@Override
			public void onAnimationStart(Animator arg0) {
			}
			
			@Override
			public void onAnimationRepeat(Animator arg0) {
			}
			
			@Override
			public void onAnimationEnd(Animator arg0) {
				littleGuyImage.setVisibility(View.INVISIBLE);
			}
			@Override
			public void onAnimationCancel(Animator arg0) {
			}
		});
	}

	private void showLittleGuy() {
		
		littleGuyImage.setVisibility(View.VISIBLE);
		littleGuyImage.setAlpha(1.0f);
		
		// Offset that puts the figure's left edge 10 dp left of the marker's right edge, for
		// example left 300, marker right 200, density 2 gives 300 - (200 - 20) = 120, so it moves
		// 120 px left to 180.
		int littleGuyX = (int) (littleGuyImage.getLeft() - (floorMarkerLayout.getRight()-(10*density)));
		
		// Drops the listener hideLittleGuy left on the shared animator, which would hide it again.
		littleGuyImage.animate().setListener(null).setDuration(700).translationXBy(-littleGuyX);
	}

	/**
	 * Opens the doors over 2 seconds, and fill-after keeps them open once the animation ends.
	 */
	final void animateDoorsOpen() {
        View left=findViewById(R.id.elevatorDoorLeft);
        View right=findViewById(R.id.elevatorDoorRight);
        int rw = right.getWidth();
        AnimationSet animationSet = new AnimationSet(false);
        animationSet.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation arg0) {
			}
			
			@Override
			public void onAnimationRepeat(Animation arg0) {
			}
			
			@Override
			public void onAnimationEnd(Animation arg0) {
		    	// Briefly glow the lift label
		    	outputText.setShadowLayer(25, 0, 0, Color.WHITE);

				// The glow is cleared 200 ms later through the decor view's handler.
				getWindow().getDecorView().getHandler().postDelayed(new Runnable() {
					
					@Override
					public void run() {
				    	outputText.setShadowLayer(0, 0, 0, Color.WHITE);
					}
				}, 200);
			}
		});
        // With no pivot given, the scale pivots on the left edge, so the left door collapses
        // toward its left side.
        ScaleAnimation whole=new ScaleAnimation(1f, 0f, 1f, 1f);
        whole.setDuration(2000);
        whole.setFillAfter(true);

        ScaleAnimation shrink=new ScaleAnimation(1f, 0f, 1f, 1f);
        // The right door shrinks toward its left edge while sliding right by its own width, so it
        // appears to retract to the right.
        TranslateAnimation slide=new TranslateAnimation(0, rw , 0, 0);
        animationSet.addAnimation(shrink);
        animationSet.addAnimation(slide);
        animationSet.setDuration(2000);
        animationSet.setFillAfter(true); 

        left.startAnimation(whole);
        right.startAnimation(animationSet);
	}

	/**
	 * Both labels share one 500 ms translation of one label height. Going down they slide up out
	 * of place; going up they drop in from one height above.
	 */
	private void animateFloorChange() {
        TextView text1=(TextView)findViewById(R.id.elevetarFloor1);
        TextView text2=(TextView)findViewById(R.id.elevetarFloor2);
        int footHeight= text1.getHeight();
        
        if (direction==directionDown) {
            TranslateAnimation t = new TranslateAnimation(0, 0, 0, -footHeight);
            t.setDuration(500);
            t.setFillAfter(true);
            text1.startAnimation(t);
            text2.startAnimation(t);
        }
        else if (direction==directionUp) {
            TranslateAnimation t = new TranslateAnimation(0,0,-footHeight,0);
            t.setDuration(500);
            t.setFillAfter(true);
            text1.startAnimation(t);
            text2.startAnimation(t);
        }
    }

	/**
	 * After 15 seconds, unless stopped first, it leaves the screen through onCancelClick.
	 */
	final void startTimeoutThread() {
		timeoutThread = new StoppableThread() {
			@Override
			public void run() {
				try {
					Thread.sleep(15000);
					if (!isStopRequested()) {
						onCancelClick(null);		// Time to go home!
					}
				} catch (InterruptedException e) {
				}
			}
		};
		timeoutThread.setPriority(Thread.MAX_PRIORITY);
		timeoutThread.start();
	}
	
	/**
	 * Each second, a request is sent only if the previous status reply has come back, which sets
	 * statusRequestPending again, so requests never pile up.
	 */
	private void startStatusPolling() {
		statusPoller = new StoppableThread() {

			@Override
			public void run() {
				try {
					for (;;) {
						synchronized (this) {
							if (isStopRequested()) {
								break;
							}
						}
						Thread.sleep(1000);
						if (statusRequestPending) {
							runOnUiThread(new Runnable() {
								public void run() {
									ApiClient.instance.requestElevatorStatus(GuidanceActivity.this, callId);
									statusRequestPending = false;
								}
							});
						}
					}
				} catch (InterruptedException e) {
				}
			}};
		statusPoller.start();
	}
	
	final synchronized void stopStatusPolling() {
		if (null!=statusPoller) {
			statusPoller.requestStop();
			statusPoller.interrupt();
			statusPoller = null;
		}
		// Resetting the flag lets a later startStatusPolling send its first request on the first
		// tick.
		statusRequestPending = true;
	}
	
	/**
	 * Sends the destination call for the stored floors; the reply comes back through onSuccess or
	 * onError.
	 */
	void cancelCall() {
		stopPollThread();			
		ApiClient.instance.requestDestinationCall(this, fromFloor, toFloor);
	}
	
	/**
	 * The floor screen is started first and the error screen after it.
	 */
	@Override
	public void onError(int error) {
		cancelGuidance();
		openNextScreen();
		Intent intent = new Intent(GuidanceActivity.this, ErrorActivity.class);
		intent.putExtra("ERROR_NOTE_ID", error);
	    startActivity(intent);
	    finish();
	}

	void onCancelClick(View view) {
		cancelGuidance();
		finish();
		openNextScreen();
	}

	/**
	 * True means no status request is outstanding; the status poller clears it and each status
	 * reply sets it again.
	 */
	boolean statusRequestPending = true;
	@Override
	public void onSuccess(JSONObject resMessage) {
		// Any exception while reading the message, including a missing key or an unparsable
		// number, ends handling of that message silently.
		try {
			JSONObject msg = resMessage.getJSONObject("message");
			String msgType = resMessage.getString("msg_type");
			int status = resMessage.getInt("status");
			
			// A non-zero status stops guidance; the error screen opens only when the status
			// differs from the one ApiClient currently holds.
			if(status != 0)
			{
				cancelGuidance();
				if(!(ApiClient.instance.getStatus() == status))
				{
					Intent intent = new Intent(GuidanceActivity.this, ErrorActivity.class);
			        intent.putExtra("ERROR_NOTE_ID", status);
			        startActivity(intent);
			        finish();
				}
			} else if(msgType.equalsIgnoreCase("destination_call_resp")) 
			{
				RemoteCallTracker.trackDestinationCall();
				if(msg.has("call_guidance")) 
				{
					int guidanceType = msg.getInt("call_guidance");
					Floor floor;
					int guidanceFloor;
					// Type 1 moves the start to another floor. fromFloor is replaced, and the
					// higher floor's label goes first in the dumbbell, as in onCreate.
					if(guidanceType == 1) {
					//get floor id for escalator/stairs
					  fromFloor = msg.getInt("source_floor");
					  floor = RemoteCallActivity.getConfigStore().getFloorWithIndex(fromFloor);
					  if(floor != null)	{
						  if(fromFloor > toFloor) {
							    //set stairs, UI  down with escalators icon 
							  	dumbbell.setLabels(floor.mMark,  toMark);
								escalatorLeftImage.setImageResource(R.drawable.escalator_down);
							    // The escalator icon sits 15% of its height inside the dumbbell's
							    // top edge when going down, or inside its bottom edge when going
							    // up.
							    escalatorLeftImage.setTranslationY(dumbbell.getTop()+escalatorLeftImage.getHeight()*0.15f);
							    escalatorLeftImage.setVisibility(View.VISIBLE);
						  } else  {
							    //set stairs, UI  up with escalators icon 
							    dumbbell.setLabels(toMark, floor.mMark);
								escalatorLeftImage.setImageResource(R.drawable.escalator_up);
								escalatorLeftImage.setTranslationY(dumbbell.getBottom()-(escalatorLeftImage.getHeight()+escalatorLeftImage.getHeight()*0.15f));
							    escalatorLeftImage.setVisibility(View.VISIBLE);
						  }
						  journeyLabel.setVisibility(View.VISIBLE);
						  journeyLabel.setText(getResources().getString(R.string.source_floor_change_text, floor.mMark));
					  }
					 } else if(guidanceType == 2) {
					    //get destination floor for escalator/stairs
					    toFloor = msg.getInt("destination_floor");
						floor = RemoteCallActivity.getConfigStore().getFloorWithIndex(toFloor);
						if(floor != null) {
							if(fromFloor > toFloor) {
								dumbbell.setLabels(fromMark, floor.mMark);
								  escalatorRightImage.setImageResource(R.drawable.escalator_down);
								  escalatorRightImage.setTranslationY(dumbbell.getBottom()-(escalatorRightImage.getHeight()+escalatorRightImage.getHeight()*0.15f));
								  escalatorRightImage.setVisibility(View.VISIBLE);
							} else {
								dumbbell.setLabels( floor.mMark, fromMark);
								  escalatorRightImage.setImageResource(R.drawable.escalator_up);
								  escalatorRightImage.setTranslationY(dumbbell.getTop()+escalatorRightImage.getHeight()*0.15f);
								  escalatorRightImage.setVisibility(View.VISIBLE);
							}
							journeyLabel.setVisibility(View.VISIBLE); 
							journeyLabel.setText(getResources().getString(R.string.dest_floor_change_text, floor.mMark));
						 }
					  }	else  if((guidanceType == 3)){
					    //get floor id for transfer
						transferring = true;
					    guidanceFloor = msg.getInt("destination_floor");
						floor = RemoteCallActivity.getConfigStore().getFloorWithIndex(guidanceFloor);
						if(floor != null) {
							if(fromFloor > toFloor) {
								dumbbell.setLabels( fromMark, floor.mMark);
								transferDownImage.setVisibility(View.VISIBLE);
							} else {
								dumbbell.setLabels( floor.mMark, fromMark);
							    transferUpImage.setVisibility(View.VISIBLE);
							}
							journeyLabel.setVisibility(View.VISIBLE);
							journeyLabel.setText(getResources().getString(R.string.transfer_floor_text, floor.mMark));
						}
					  }
				  }

				// Check whether we need to wait for the next step or confirm arrival
				int callStatus = 0;
				if(msg.has("call_status")) {
					callStatus = msg.getInt("call_status");
				}
				
				// The call is allocated, so blinking stops and the dumbbell is held fully opaque.
				uiHandler.removeCallbacks(blinkRunnable);
				dumbbell.setAlpha(1.0f);
				guidanceFrame.setVisibility(View.VISIBLE);
			      /*
				   * Show elevator group/id
				   */
				String elevatorId = msg.getString("elevator_id");
				int groupId = msg.getInt("group_id");
				// elevator_id comes as a string and is parsed to an int; a non-numeric value ends
				// up in the catch below.
				String lift = RemoteCallActivity.getConfigStore().getLiftShortName(Integer.parseInt(elevatorId), groupId);
				outputText.setText(lift);
				if (lift.length() == 0) {
					doorSeparatorView.setVisibility(View.VISIBLE);
				}
				doorLeft.setVisibility(View.VISIBLE);
				doorRight.setVisibility(View.VISIBLE);
				//Store call id
				callId = msg.getInt("call_id");
				iconImage.setVisibility(View.VISIBLE);
				// The favorite always stores the higher floor index first, whichever way the trip
				// goes.
				if(fromFloor>toFloor){
					Favorite favorite = new Favorite(fromFloor, toFloor, 0);
					RemoteCallActivity.getConfigStore().storeFavorite(favorite);
				} else {
					Favorite favorite = new Favorite(toFloor, fromFloor, 0);
					RemoteCallActivity.getConfigStore().storeFavorite(favorite);
				}
				if (!finishing) { //if user pressed cancel to quickly...
			  
					MopHelper.playSoundIfEnabled(R.raw.allocated, getApplicationContext());
					// A call_status of 1 means the lift is tracked by polling until arrival; any
					// other value is handled at once as arrival.
					if (callStatus == 1) {
						startStatusPolling();
					} else {
						animateDoorsOpen();
						MopHelper.playSoundIfEnabled(R.raw.arrived, getApplicationContext());
						startTimeoutThread();
					}
				}
			} else if (msgType.equalsIgnoreCase("get_elevator_status_resp")) {
				// A reply came back, so the status poller may send the next request.
				statusRequestPending = true;
				if (msg.has("elevator_position")) {
					int position = msg.getInt("elevator_position");
					Floor floor = RemoteCallActivity.getConfigStore().getFloorWithIndex(position);
					if (floor != null) {
						if (currentFloor != 9999) {
							Floor currentFloorObj = RemoteCallActivity.getConfigStore().getFloorWithIndex(currentFloor);
							// floor1Text holds the higher floor. Going from 7 to 5 shows 7 over 5
							// and sets direction down; 5 to 7 shows 7 over 5 and sets direction
							// up.
							if (currentFloor > position) {
								floor1Text.setText(currentFloorObj.mMark);
								floor2Text.setText(floor.mMark);
								direction = directionDown;
							} else {
								floor1Text.setText(floor.mMark);
								floor2Text.setText(currentFloorObj.mMark);
								direction = directionUp;
							}

							// Skips the animation when the position is unchanged or two indexes
							// share the same mark.
							if (currentFloor != position) {
								if (!currentFloorObj.mMark.contentEquals(floor.mMark)) {
									animateFloorChange();
								}
							}
							currentFloor = position;
						} else {
							floor1Text.setText(floor.mMark);
							currentFloor = position;
						}
					}

					// The 2-second delay lets arrivalRunnable confirm the lift is still at the
					// start floor before opening the doors.
					if (fromFloor == position && !arrived && !arrivalScheduled) {
						delayHandler.postDelayed(arrivalRunnable, 2000);
						arrivalScheduled = true;
					}
				}

				if (msg.has("next_landing")) {
					String nextLanding = msg.getString("next_landing");
					if (nextLanding.length() > 0) {
						// The figure hides when the lift's next stop is the user's floor or the
						// lift is already there, and shows again otherwise.
						if (Integer.parseInt(nextLanding) == fromFloor || fromFloor == currentFloor) {
							if (littleGuyImage.getVisibility() == View.VISIBLE) {
								hideLittleGuy();
							}
						} else {
							if (littleGuyImage.getVisibility() == View.INVISIBLE) {
								showLittleGuy();
							}
						}
					}
				}
			} 
		} catch (Exception returnError) {
		}
	}

	/**
	 * Toggles between 0.9 and 0.3 every 500 ms. Any other alpha, such as the initial full opacity,
	 * goes to 0.9 first.
	 */
	final Runnable blinkRunnable = new Runnable() {
		public void run() {
			if (dumbbell.getAlpha() == 0.9f) {
		    	dumbbell.setAlpha(0.3f);
			} else {
		    	dumbbell.setAlpha(0.9f);
			}
			uiHandler.postDelayed(blinkRunnable, 500);
		}
	};
	private final Runnable arrivalRunnable = new Runnable() {
		public void run() {
			arrivalScheduled = false;
			// Rechecks the position because the lift may have left during the delay.
			if (currentFloor == fromFloor && !finishing) {
				stopStatusPolling();
				arrived = true;
				animateDoorsOpen();
				MopHelper.playSoundIfEnabled(R.raw.arrived, getApplicationContext());
				Vibrator vibr = (Vibrator)getSystemService(Context.VIBRATOR_SERVICE);
				vibr.vibrate(500);
				startTimeoutThread();
				if (transferring) {
					continueJourneyImage.setVisibility(View.VISIBLE);
				}
			}
		}
	};

	/**
	 * Reports error 2006 after stopping the poll thread.
	 */
	void onTimeout() {
		stopPollThread();
		onError(2006);
	}

	/**
	 * The FROM, TO, FROMMARK and TOMARK extras are required; the bundle is used without a null
	 * check.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		overridePendingTransition(0, 0);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setContentView(R.layout.activity_guidance);
		
		// Get the TO and FROM values
		Bundle bundle = getIntent().getExtras();
		this.fromFloor = bundle.getInt("FROM");
		this.toFloor = bundle.getInt("TO");
		this.fromMark = bundle.getString("FROMMARK");
		this.toMark = bundle.getString("TOMARK");
		
		density = getApplicationContext().getResources().getDisplayMetrics().density;
		
		littleGuyImage = (ImageView) findViewById(R.id.littleGuy);
		  floor1Text=(TextView)findViewById(R.id.elevetarFloor1);
		  floor2Text=(TextView)findViewById(R.id.elevetarFloor2);
        
		  doorLeft = findViewById(R.id.elevatorDoorLeft);
		  doorRight = findViewById(R.id.elevatorDoorRight);
		  
		  iconImage = (ImageView)findViewById(R.id.iconGuidance);
		  floorMarkerLayout = (LinearLayout) findViewById(R.id.FloorMarker);
		  journeyLabel = (UIKoneLabel)findViewById(R.id.journeyGuidance);
		  escalatorLeftImage = (ImageView)findViewById(R.id.escalatorLeft);
		  escalatorRightImage = (ImageView)findViewById(R.id.escalatorRight);
		  transferDownImage = (ImageView)findViewById(R.id.transferDown);
		  transferUpImage = (ImageView)findViewById(R.id.transferUp);
		  guidanceFrame = (RelativeLayout)findViewById(R.id.guidanceFrame);
		  continueJourneyImage = (ImageView) findViewById(R.id.continueJourney);
		  outputText = (TextView)findViewById(R.id.output);
		  doorSeparatorView = findViewById(R.id.doorSeparator);
		  
			continueJourneyImage.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View view) {
					onCancelClick(view);
				}
			});

		  dumbbell = (UIKoneDumbbell) findViewById(R.id.dumbbellInfo);
		  
		  // The higher floor index's mark is always the first label.
		  if (fromFloor > toFloor) {
			  dumbbell.setLabels( fromMark, toMark);
			  dumbbell.setMode(4);
		  } else {
			  dumbbell.setLabels( toMark, fromMark);
			  dumbbell.setMode(1);
		  }
		  dumbbell.setInvertedMode(0);
		  dumbbell.setInvertedVideo(true);
		  dumbbell.setActive(true);
		  dumbbell.setClickable(false);
		  
		  MopPreferences preferences = new MopPreferences(getApplication());
		  // The UI type preference picks square or circle styling for both the dumbbell and the
		  // transfer icons.
		  if (preferences.getUiType() == preferences.UI_LIST) {
			  dumbbell.setCircleStyle(false);
			  transferDownImage.setImageResource(R.drawable.transfer_square);
			  transferUpImage.setImageResource(R.drawable.transfer_square);
		  } else {
			  dumbbell.setCircleStyle(true);
			  transferDownImage.setImageResource(R.drawable.transfer_circle);
			  transferUpImage.setImageResource(R.drawable.transfer_circle);
		  }
		  
		  pollThread = null;
		  startPollThread();

		  RemoteCallTracker.trackContext("Guidance View");
		  MOPApplication.getInstance().updateState();
	}

	@Override
	public boolean onKeyDown(int keycode, KeyEvent e) {
		boolean processed = false;

		switch(keycode) {
		case KeyEvent.KEYCODE_BACK:
			onCancelClick(getCurrentFocus());
			processed = true;
			break;
		}
		
		if (!processed) {
			processed = super.onKeyDown(keycode, e);
		}

		return processed;
	}

	@Override
	protected void onPause() {
		super.onPause();
		((MOPApplication)getApplication()).onActivityPaused();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops threads and posted runnables so nothing touches this activity's views after it is
		// destroyed.
		cancelGuidance();
	}

	@Override
	protected void onResume() {
		super.onResume();
		((MOPApplication)getApplication()).onActivityResumed();
	}	
}
